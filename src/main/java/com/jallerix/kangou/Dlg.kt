/*
 * Closed set of dialog states; the item variants carry the FileItem being acted on, and None means
 * no dialog is open.
 */
package com.jallerix.kangou

internal sealed class Dlg {
    object None : Dlg()
    object PeerKeys : Dlg()
    object Register : Dlg()
    object Mkdir : Dlg()
    class Actions(val item: FileItem) : Dlg()
    class Rename(val item: FileItem) : Dlg()
    class Delete(val item: FileItem) : Dlg()
    class RemoveKey(val key: PeerKey, val mine: KeyInfo?, val alsoApp: Boolean) : Dlg()
}
