/*
 * Reads the first item of the primary clip as a string, coercing non-text items to text and
 * returning "" when nothing usable is there.
 */
package u4;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    // The text of the primary clip; "" when the clipboard is empty
    public static String getText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only item 0 is read; coerceToText also converts URI and intent items.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }
}
