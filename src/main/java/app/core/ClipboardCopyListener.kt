/*
 * Dialog button handler that copies the message it was built with to the system clipboard as plain
 * text labelled "error", replacing any current clip; which button was pressed is ignored.
 */
package app.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import com.ixlera.pasajero.nativo.MainActivity

internal class ClipboardCopyListener(
    private val activity: MainActivity,
    private val message: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("error", message)
        clipboard.setPrimaryClip(clipData)
    }
}
