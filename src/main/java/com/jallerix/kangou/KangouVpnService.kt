package com.jallerix.kangou

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import io.obnetro.gomobile.android.Android
import io.obnetro.gomobile.android.Client
import io.obnetro.gomobile.android.ConnectionListener
import io.obnetro.gomobile.android.DNSList
import io.obnetro.gomobile.android.DnsReadyListener
import io.obnetro.gomobile.android.IFaceDiscover
import io.obnetro.gomobile.android.NetworkChangeListener
import io.obnetro.gomobile.android.TunAdapter
import io.obnetro.gomobile.android.URLOpener
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The VpnService. obnetro-mobile's engine does everything and talks back to us
 * through [TunAdapter]; our job is to bring the tunnel up, hand it the TUN fd
 * plus a few platform bits, and keep a foreground notification with a
 * disconnect button visible.
 */
class KangouVpnService : VpnService(), TunAdapter {

    companion object {
        private const val TAG = "KangouVpn"
        const val ACTION_CONNECT = "com.jallerix.kangou.CONNECT"
        const val ACTION_DISCONNECT = "com.jallerix.kangou.DISCONNECT"
        private const val CHANNEL = "kangou-status"
        private const val CHANNEL_REQUEST = "kangou-requests"
        private const val CHANNEL_ALERT = "kangou-alerts"
        private const val NOTIFY_ID = 1
        private const val POLL_SECONDS = 45L

        @Volatile
        private var client: Client? = null
        fun getClient(): Client? = client

        /** Wakes the device-status watcher for an immediate poll. */
        internal val poke: Channel<Unit> = Channel(Channel.CONFLATED)

        fun pokeDevice() {
            poke.trySend(Unit)
        }

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, KangouVpnService::class.java).setAction(ACTION_CONNECT))
        }

        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, KangouVpnService::class.java).setAction(ACTION_DISCONNECT))
        }

        /** Re-read the engine's peer list into [Mesh.peers] (called from its callback). */
        fun refreshPeers() {
            val c = client ?: return
            try {
                val list = c.peersList()
                val rows = buildList {
                    for (i in 0 until list.size()) {
                        val p = list.get(i)
                        val direct = p.connStatus == 2L
                        add(
                            PeerRow(
                                name = p.fqdn.substringBefore('.').ifEmpty { p.fqdn },
                                ip = p.ip,
                                status = if (p.connStatus == 2L) "" else if (p.connStatus == 1L) "つないでいます" else "",
                                how = if (!direct) "" else if (p.relayed) "" else "",
                                connected = direct,
                            ),
                        )
                    }
                }
                Mesh.peers.value = rows.sortedBy { it.ip }
            } catch (e: Exception) {
                Log.w(TAG, "peersList: ${e.message}")
            }
        }
    }

    @Volatile
    private var worker: Thread? = null

    @Volatile
    private var running = false

    // ---- Device status watcher ----------------------------------------------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun debuggable(): Boolean =
        applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Debug builds only: read an int tuning value from `filesDir/<name>`.
     *  Null on release builds, or when the file is missing or unparseable. */
    private fun debugInt(name: String): Int? {
        if (!debuggable()) return null
        return runCatching {
            java.io.File(filesDir, name).readText().trim().toInt()
        }.getOrNull()
    }

    /** Same as [debugInt] for text: the trimmed file contents, or null when
     *  missing, empty or on release builds. */
    private fun debugText(name: String): String? {
        if (!debuggable()) return null
        return runCatching { java.io.File(filesDir, name).readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** Polling loop for the device status, running while the engine runs. */
    private var watcher: kotlinx.coroutines.Job? = null
    private var deviceFails = 0
    private var prevDevice: DState? = null
    private var watchStartedAt = 0L
    /** Alert ids already notified, handed to [DeviceApi.diff]. */
    private val warned = HashSet<String>()

    private fun startWatcher() {
        if (watcher?.isActive == true) return
        prevDevice = null
        warned.clear() // a fresh VPN lifetime re-arms every trigger
        watcher = scope.launch(Dispatchers.IO) {
            while (true) {
                // Debug builds may override the interval (clamped to 3..600 s).
                val poll: Long
                if (Mesh.state.value == MeshState.Connected) {
                    pollDevice()
                    poll = debugInt("poll_seconds")?.coerceIn(3, 600)?.let { it * 1_000L } ?: (POLL_SECONDS * 1_000)
                } else {
                    // Not connected: drop any stale status and check again in 2 s.
                    if (Mesh.device.value != null) Mesh.device.value = null
                    poll = 2_000L
                }
                // Wait out the interval, or wake early on pokeDevice().
                withTimeoutOrNull(poll) { poke.receive() }
            }
        }
    }

    private fun stopWatcher() {
        watcher?.cancel()
        watcher = null
        resetDevice()
    }

    private fun resetDevice() = synchronized(warned) {
        deviceFails = 0
        prevDevice = null
        warned.clear()
        Mesh.device.value = null
    }

    /** One fetch: publish Mesh.device and post notifications for what changed
     *  since the previous fetch. A single failure keeps the last status. */
    private fun pollDevice() {
        val s =
            try {
                DeviceApi.status(this)
            } catch (e: Exception) {
                Log.d(TAG, "device status: ${e.message?.take(300)}")
                // Two failures in a row clear the status; a one-off blip holds it.
                if (++deviceFails >= 2) Mesh.device.value = null
                return
            }
        deviceFails = 0
        if (Mesh.state.value != MeshState.Connected) return
        // Debug builds: fake lockdown / quarantine reasons from files.
        val reported =
            debugText("fake_lockdown.txt")?.let { s.copy(lockdown = Notice("", it)) } ?: s
        val r = debugText("fake_quarantine.txt")?.let { reported.copy(quarantine = Notice("", it)) } ?: reported
        // Diff BEFORE overwriting prevDevice so first-of-life states notify too. Under the same lock
        // as resetDevice; a watcher stopped while the fetch was in flight publishes nothing.
        val notes: List<DNotification>
        synchronized(warned) {
            if (watcher?.isActive != true) return
            notes = DeviceApi.diff(prevDevice, r, warned)
            prevDevice = r
            Mesh.device.value = r
        }
        // An account without a name adopts the tenant name.
        val acct = Mesh.active()
        if (acct != null && acct.name.isBlank() && r.tenant.isNotBlank()) {
            Mesh.rename(this, acct.id, r.tenant)
        }
        if (canNotify()) notes.forEach { postNote(it) }
    }

    /** Post one notice from the status diff: CH_ALERT goes to the alert channel,
     *  the rest to the request channel. */
    private fun postNote(n: DNotification) {
        val channel = if (n.channel == DeviceApi.CH_ALERT) CHANNEL_ALERT else CHANNEL_REQUEST
        val tap =
            PendingIntent.getActivity(
                this,
                (n.id.hashCode() and 0xFFF) + 100,
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // CH_ALERT opens home; the rest open requests.
                    .putExtra(MainActivity.EXTRA_OPEN, if (n.channel == DeviceApi.CH_ALERT) "home" else "requests"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val b =
            Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_kangou)
                .setContentTitle(n.title)
                .setContentText(n.body.lineSequence().firstOrNull() ?: "")
                .setStyle(Notification.BigTextStyle().bigText(n.body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setColor(ai.toArgb())
        getSystemService(NotificationManager::class.java).notify(n.id.hashCode(), b.build())
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "", NotificationManager.IMPORTANCE_LOW).apply {
                description = "KANGOU につながっている間、表示します"
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_REQUEST, "", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "接続の申請が許可された・許可されなかった・期限が近いときにお知らせします"
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "会社全体の遮断や、この端末の隔離が始まった・解かれたときにお知らせします"
            },
        )
        // Keep the status notification in step with tunnel state, IP and device status.
        scope.launch {
            kotlinx.coroutines.flow.combine(Mesh.state, Mesh.myIp, Mesh.device) { st, ip, d -> Triple(st, ip, d) }
                .collect { (st, ip, d) ->
                    if (running && canNotify()) nm.notify(NOTIFY_ID, buildNotification(st, ip, d))
                }
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action}")
        if (intent?.action == ACTION_DISCONNECT) {
            disconnect()
            return START_NOT_STICKY
        }
        // Promote to foreground as soon as possible after startForegroundService.
        // Registered accounts go straight to the engine; pending ones enroll first (see connect()).
        goForeground()
        // Nothing to connect with: no staged key and no saved registration.
        if (Mesh.getPendingKey() == null && !Mesh.isRegistered(this)) {
            Log.w(TAG, "not registered; stopping")
            leaveForeground()
            stopSelf()
            return START_NOT_STICKY
        }
        connect()
        return START_STICKY
    }

    /** Whether notifications may be posted (POST_NOTIFICATIONS is needed on API 33+). */
    private fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun buildNotification(
        st: MeshState,
        ip: String,
        d: DState? = Mesh.device.value,
    ): Notification {
        val tap =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
        val stop =
            PendingIntent.getService(
                this,
                1,
                Intent(this, KangouVpnService::class.java).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE,
            )
        val normal = if (st == MeshState.Connected && ip.isNotEmpty()) "${st.label}$ip" else st.label
        // Active lockdown / quarantine notices; the first one becomes the content text.
        val alerts = buildList {
            d?.lockdown?.let { l -> add("会社全体が遮断されています" + l.reason.takeIf { it.isNotBlank() }?.let { "" + it.trim() + "" }.orEmpty()) }
            d?.quarantine?.let { q -> add("この端末は隔離されています" + q.reason.takeIf { it.isNotBlank() }?.let { "" + it.trim() + "" }.orEmpty()) }
        }
        val title = alerts.firstOrNull() ?: normal
        val b =
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_kangou)
                .setContentTitle(if (alerts.isEmpty()) "KANGOU" else "KANGOU　$normal")
                .setContentText(title)
                .setContentIntent(tap)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(if (alerts.isEmpty()) ai.toArgb() else tsuchi.toArgb())
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(Notification.Action.Builder(null, "", stop).build())
        // Expanded view lists every active condition.
        if (alerts.isNotEmpty()) b.setStyle(Notification.BigTextStyle().bigText(alerts.joinToString("\n")))
        return b.build()
    }

    /**
     * Promote to a foreground service. API 34+ asks for `systemExempted` first
     * and falls back to `specialUse` if that type is refused.
     */
    private fun goForeground() {
        running = true
        val n = buildNotification(Mesh.state.value, Mesh.myIp.value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(
                    NOTIFY_ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
                Log.i(TAG, "foreground: systemExempted")
                return
            } catch (e: Exception) {
                Log.w(TAG, "systemExempted refused (${e.message}); using specialUse")
            }
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            return
        }
        startForeground(NOTIFY_ID, n)
    }

    /** Leave the foreground and clear the status notification, on the main
     *  thread. Called from every teardown path. */
    private fun leaveForeground() {
        running = false
        Handler(mainLooper).post {
            stopForeground(STOP_FOREGROUND_REMOVE)
            getSystemService(NotificationManager::class.java).cancel(NOTIFY_ID)
        }
    }

    private fun connect() {
        if (worker?.isAlive == true) return
        Mesh.state.value = MeshState.Connecting
        Mesh.lastError.value = ""

        val c =
            Android.newClient(
                Build.VERSION.SDK_INT.toLong(),
                Mesh.deviceName(),
                "kangou-android/0.1.0",
                this,
                ifaceDiscover,
                networkListener,
            )
        c.setConnectionListener(connectionListener)
        client = c
        startWatcher()

        worker =
            Thread(
                {
                    try {
                        // A freshly staged setup key is registered before the tunnel opens.
                        val pendingKey = Mesh.getPendingKey()
                        if (pendingKey != null) {
                            Mesh.setPendingKey(null)
                            Mesh.registering.value = true
                            val ok = Mesh.registerBlocking(this, Mesh.getPendingUrl(), pendingKey)
                            Mesh.registering.value = false
                            if (!ok) {
                                Mesh.registerError.value = "登録できませんでした。鍵と接続先をお確かめください。"
                                return@Thread
                            }
                        }
                        // Watch underlying networks before run() so the engine
                        // hears about network changes.
                        watchNetworks(c)
                        if (pendingKey != null) {
                            c.run(
                                Mesh.platformFiles(this),
                                urlOpener,
                                false,
                                hostDns(null),
                                dnsReady,
                                Android.newEnvList(),
                            )
                        } else {
                            c.runWithoutLogin(Mesh.platformFiles(this), hostDns(null), dnsReady, Android.newEnvList())
                        }
                        Log.i(TAG, "client stopped")
                    } catch (e: Exception) {
                        Log.w(TAG, "client error: ${e.message}")
                        Mesh.lastError.value = "つなげませんでした。しばらくしてからもう一度お試しください。"
                    } finally {
                        leaveForeground()
                        unwatchNetworks()
                        stopWatcher()
                        Mesh.myIp.value = ""
                        Mesh.peers.value = emptyList()
                        stopSelf()
                        // Released after stopSelf: a connect that waits for this (connectWhenIdle)
                        // starts a fresh service instead of reaching this one while it stops.
                        client = null
                        Mesh.state.value = MeshState.Idle
                    }
                },
                "kangou-client",
            ).also { it.start() }
    }

    private fun disconnect() {
        Mesh.state.value = MeshState.Disconnecting
        client?.stop()
        // run() returns after teardown → the finally above shuts the service
        // down cleanly. Belt-and-braces: if the engine never started, stop here.
        if (worker?.isAlive != true) {
            leaveForeground()
            Mesh.state.value = MeshState.Idle
            stopSelf()
        }
    }

    override fun onRevoke() {
        // Another VPN took over / user revoked in system settings.
        disconnect()
        super.onRevoke()
    }

    override fun onDestroy() {
        watcher?.cancel()
        Mesh.device.value = null
        scope.cancel()
        client?.stop()
        super.onDestroy()
    }

    // ---- TunAdapter: the engine drives the TUN through us --------------------

    override fun configureInterface(
        address: String,
        addressV6: String,
        mtu: Long,
        dns: String,
        searchDomains: String,
        routes: String,
    ): Long {
        Log.i(TAG, "configureInterface addr=$address routes=$routes dns=$dns")
        Mesh.scopeCidrs.value = (listOf(address) + routes.split(",")).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(",")
        Mesh.searchDomain.value = searchDomains.split(",").map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        val b =
            Builder()
                .setSession("KANGOU")
                .setMtu(mtu.toInt())
        addCidr(address) { a, p -> b.addAddress(a, p) }
        if (addressV6.isNotBlank()) addCidr(addressV6) { a, p -> b.addAddress(a, p) }
        routes.split(",").filter { it.isNotBlank() }.forEach { addCidr(it) { a, p -> b.addRoute(networkOf(a, p), p) } }
        if (dns.isNotBlank()) {
            b.addDnsServer(dns)
            // The DNS server is not always inside the routed CIDRs, so add a
            // host route to it explicitly.
            val da = InetAddress.getByName(dns)
            b.addRoute(da, if (da is Inet4Address) 32 else 128)
        }
        searchDomains.split(",").filter { it.isNotBlank() }.forEach { b.addSearchDomain(it) }
        b.setBlocking(true)
        // Mark the tunnel as unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
        val pfd = b.establish() ?: throw IllegalStateException("VPN の許可がありません")
        return pfd.detachFd().toLong() // ownership passes to the Go engine
    }

    override fun updateAddr(address: String) {
        Log.i(TAG, "updateAddr $address")
    }

    override fun protectSocket(fd: Int): Boolean = protect(fd)

    private fun addCidr(
        cidr: String,
        f: (InetAddress, Int) -> Unit,
    ) {
        val parts = cidr.trim().split("/")
        val addr = InetAddress.getByName(parts[0])
        val prefix = parts.getOrNull(1)?.toIntOrNull() ?: if (addr is Inet4Address) 32 else 128
        f(addr, prefix)
    }

    private fun networkOf(
        ip: InetAddress,
        len: Int,
    ): InetAddress {
        val bytes = ip.address
        for (i in bytes.indices) {
            val bitsHere = len - i * 8
            bytes[i] =
                when {
                    bitsHere >= 8 -> bytes[i]
                    bitsHere <= 0 -> 0
                    else -> (bytes[i].toInt() and (0xFF shl (8 - bitsHere))).toByte()
                }
        }
        return InetAddress.getByAddress(bytes)
    }

    // ---- Host DNS + network-change plumbing ----------------------------------

    /**
     * Snapshot the upstream DNS servers of [network] (null → the most recent
     * underlying network, else the active one) for the engine's host resolver.
     */
    private fun hostDns(network: Network?): DNSList {
        val list = DNSList()
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val n = network ?: synchronized(underlying) { underlying.lastOrNull() } ?: cm.activeNetwork
            cm.getLinkProperties(n)?.dnsServers?.forEach { addr ->
                // substringBefore: a v6 literal carries its zone as "%wlan0".
                addr.hostAddress?.let { runCatching { list.add(it.substringBefore('%')) } }
            }
        } catch (e: Exception) {
            Log.w(TAG, "hostDns: ${e.message}")
        }
        return list
    }

    private val underlying = LinkedHashSet<Network>() // guarded by itself

    private var netCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /** Track the underlying (non-VPN) networks and tell the engine when they
     *  come and go, refreshing its host DNS servers. */
    private fun watchNetworks(client: Client) {
        val cm = getSystemService(ConnectivityManager::class.java)
        val req =
            android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
        watchStartedAt = android.os.SystemClock.elapsedRealtime()
        val cb =
            object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val first: Boolean
                    synchronized(underlying) {
                        first = underlying.isEmpty()
                        underlying.remove(network)
                        underlying.add(network)
                    }
                    // Ignore the burst of callbacks right after registering.
                    val elapsed = android.os.SystemClock.elapsedRealtime() - watchStartedAt
                    if (elapsed < 2_000L) {
                        return
                    }
                    android.util.Log.i(TAG, "network available: $network (wasEmpty=$first)")
                    if (first) client.setNetworkAvailable(true) else client.notifyNetworkChange()
                    runCatching { client.onUpdatedHostDNS(hostDns(network)) }
                }

                override fun onLost(network: Network) {
                    val lost: Boolean
                    synchronized(underlying) {
                        underlying.remove(network)
                        lost = underlying.isEmpty()
                    }
                    android.util.Log.i(TAG, "network lost: $network (empty=$lost)")
                    if (lost) {
                        // No underlying network left at all.
                        client.setNetworkAvailable(false)
                    } else {
                        client.notifyNetworkChange()
                        runCatching { client.onUpdatedHostDNS(hostDns(null)) }
                    }
                }
            }
        cm.registerNetworkCallback(req, cb)
        netCallback = cb
    }

    private fun unwatchNetworks() {
        val cb = netCallback ?: return
        netCallback = null
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) }
        synchronized(underlying) { underlying.clear() }
    }

    // ---- platform interfaces the engine polls --------------------------------

    private val ifaceDiscover =
        object : IFaceDiscover {
            override fun iFaces(): String {
                // One line per interface:
                // "name index mtu up bcast lo ptp multicast|addr/plen addr/plen\n".
                val sb = StringBuilder()
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return ""
                for (ni in ifaces) {
                    val addrs = ni.interfaceAddresses
                    val hasBcast = addrs.any { it.broadcast != null }
                    sb
                        .append(ni.name).append(' ')
                        .append(ni.index).append(' ')
                        .append(ni.mtu).append(' ')
                        .append(ni.isUp).append(' ')
                        .append(hasBcast).append(' ')
                        .append(ni.isLoopback).append(' ')
                        .append(ni.isPointToPoint).append(' ')
                        .append(ni.supportsMulticast()).append('|')
                        .append(
                            addrs.joinToString(" ") { ia ->
                                "${ia.address.hostAddress}/${ia.networkPrefixLength.toInt()}"
                            },
                        ).append('\n')
                }
                return sb.toString()
            }
        }

    private val networkListener =
        object : NetworkChangeListener {
            override fun onNetworkChanged(list: String) {}

            override fun setInterfaceIP(address: String) {
                Mesh.myIp.value = address.substringBefore('/')
            }

            override fun setInterfaceIPv6(address: String) {}
        }

    private val connectionListener =
        object : ConnectionListener {
            override fun onStateChanged(state: Long) {
                Mesh.state.value =
                    when (state) {
                        1L -> MeshState.Connected
                        2L -> MeshState.Connecting
                        3L -> MeshState.Disconnecting
                        4L -> MeshState.NoNetwork
                        else -> MeshState.Idle
                    }
            }

            override fun onConnecting() {
                Mesh.state.value = MeshState.Connecting
            }

            override fun onConnected() {
                Mesh.state.value = MeshState.Connected
            }

            override fun onDisconnecting() {
                Mesh.state.value = MeshState.Disconnecting
            }

            override fun onDisconnected() {
                Mesh.state.value = MeshState.Idle
            }

            override fun onAddressChanged(
                host: String,
                addresses: String,
            ) {
                if (addresses.isNotBlank()) Mesh.myIp.value = addresses.substringBefore('/')
            }

            override fun onPeersListChanged(count: Long) {
                refreshPeers()
            }
        }

    private val urlOpener =
        object : URLOpener {
            override fun open(url: String, userCode: String) {
                // Interactive SSO login isn't supported; only logged.
                Log.w(TAG, "SSO login requested; not supported yet")
            }

            override fun onLoginSuccess() {}
        }

    private val dnsReady = DnsReadyListener {}

}
