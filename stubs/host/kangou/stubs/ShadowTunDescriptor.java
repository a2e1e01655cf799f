/*
 * Part of the phone's VPN stand-in: Robolectric's ParcelFileDescriptor shadow, plus detachFd, so
 * the TUN descriptor that ShadowVpnBuilder.establish returns can be handed to the engine as a raw
 * fd (the real detachFd needs libcore, which the JVM lacks).
 */
package kangou.stubs;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
