/*
 * Formats the HTML table rows of the debug console's region table.
 */
package com.calravik.retail.android.internal.console;

import java.util.Locale;

/** The rows of the debug console's region table. */
public final class ConsoleTemplate {
    /** One label and value row; a null value shows empty. */
    public static String row(String label, Object value) {
        // Label and value are inserted as given; for example row("Id", 7) yields a row holding
        // <th>Id</th> and <td>7</td>.
        return String.format(Locale.US, "<tr>\n    <th>%1$s</th>\n    <td>%2$s</td>\n    </tr>\n",
                label, value == null ? "" : value);
    }
}
