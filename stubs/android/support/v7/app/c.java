/*
 * Stand-in for the support library's shrunk AlertDialog "c" and its Builder "c.a" (no package
 * has these names), on the framework's AlertDialog, which b() creates. The one-argument button methods get the
 * framework's OK and Cancel labels.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The dialog may be cancelled with Back. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The message text. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The negative button, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
