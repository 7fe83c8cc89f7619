package ui

import android.content.Context
import android.widget.Toast

/** Tells the user something in a toast. */
object Messages {
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
