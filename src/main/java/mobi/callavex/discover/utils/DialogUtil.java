/*
 * Builds the app's managed dialogs, each with its own callback interface, and hooks every one
 * through removeWhenClosed. Each builder fixes the title, the buttons and how the back key is
 * reported. Button clicks call the listener directly. Cancelling, by back key or touching outside,
 * goes through the OnCancelListener given to removeWhenClosed. Any closing then removes the dialog
 * from the activity, so showDialog(id) builds it afresh.
 */
package mobi.callavex.discover.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import mobi.callavex.discover.R;

/**
 * The dialogs the screens show with showDialog(id). Every callback reports the id the dialog was
 * created with, and every listener may be null. A dialog that closes is removed from its activity,
 * so the next showDialog builds it again with its current text.
 */
public class DialogUtil {
    /**
     * Yes/OK report onWarningDialogOK; No and cancelling both report onWarningDialogCancel.
     */
    public interface WarningDialogListener {
        public void onWarningDialogOK(int id);

        public void onWarningDialogCancel(int id);
    }

    /**
     * OK hands over the field's text; Cancel and the back key both report onInputDialogCancel.
     */
    public interface InputDialogListener {
        public void onInputDialogOK(int id, String value);

        public void onInputDialogCancel(int id);
    }

    /**
     * selectedItem is the position the user tapped in items; the cancel callback gets the same
     * array back.
     */
    public interface ListDialogListener {
        public void onListDialogOK(int id, CharSequence[] items, int selectedItem);

        public void onListDialogCancel(int id, CharSequence[] items);
    }

    /**
     * Only called when the dialog was made cancellable and the user cancels it.
     */
    public interface ProgressDialogListener {
        public void onProgressDialogCancel(int id);
    }

    public interface InfoDialogListener {
        public void onInfoDialogOK(int id);
    }

    /**
     * The user name arrives trimmed, the password exactly as typed.
     */
    public interface UserPwdDialogListener {
        public void onUserPwdDialogOK(int id, String user, String pwd);

        public void onUserPwdDialogCancel(int id);
    }

    /**
     * A single OK button; the back key still reaches the listener as onWarningDialogCancel through
     * warningCancel.
     */
    public static Dialog createOKWarningDialog(Activity activity, final int id, String message,
            final WarningDialogListener listener) {
        return removeWhenClosed(activity, id, warning(activity, id, message, R.string.ok, listener).create(),
                warningCancel(id, listener));
    }

    public static Dialog createYesNoWarningDialog(Activity activity, final int id, String message,
            final WarningDialogListener listener) {
        // The No button and the back key both end in onWarningDialogCancel, so the listener cannot
        // tell them apart.
        AlertDialog.Builder builder = warning(activity, id, message, R.string.yes, listener)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onWarningDialogCancel(id);
                    }
                });
        return removeWhenClosed(activity, id, builder.create(), warningCancel(id, listener));
    }

    public static Dialog createInfoDialog(Activity activity, final int id, String message,
            final InfoDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.info)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onInfoDialogOK(id);
                    }
                });
        // No cancel listener: closing with the back key tells the listener nothing, only OK does.
        return removeWhenClosed(activity, id, builder.create(), null);
    }

    public static Dialog createInputDialog(Activity activity, final int id, String prompt, String text,
            boolean password, final InputDialogListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
        final EditText et = (EditText) view.findViewById(R.id.et_input);
        // Makes the field mask what is typed; without this flag it stays plain visible text.
        if (password) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // With a null text the field keeps the layout's own content.
        if (text != null) {
            et.setText(text);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(prompt)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is pressed and passed untrimmed, so leading and
                        // trailing spaces reach the listener.
                        if (listener != null) listener.onInputDialogOK(id, et.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onInputDialogCancel(id);
                    }
                });
        return removeWhenClosed(activity, id, builder.create(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onInputDialogCancel(id);
            }
        });
    }

    public static Dialog createUserPwdDialog(Activity activity, final int id,
            final UserPwdDialogListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_user_pwd_entry, null);
        final EditText etUser = (EditText) view.findViewById(R.id.et_username);
        final EditText etPwd = (EditText) view.findViewById(R.id.et_password);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.authentication)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Only the user name is trimmed, so a password with spaces at either
                            // end is passed on unchanged.
                            listener.onUserPwdDialogOK(id, etUser.getText().toString().trim(),
                                    etPwd.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onUserPwdDialogCancel(id);
                    }
                });
        return removeWhenClosed(activity, id, builder.create(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onUserPwdDialogCancel(id);
            }
        });
    }

    public static Dialog createListDialog(Activity activity, final int id, String title,
            final CharSequence[] items, int checkedItem, final ListDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first makes a single tap close the list, which also triggers
                        // removeWhenClosed's removeDialog.
                        dialog.dismiss();
                        if (listener != null) listener.onListDialogOK(id, items, which);
                    }
                });
        return removeWhenClosed(activity, id, builder.create(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onListDialogCancel(id, items);
            }
        });
    }

    /**
     * A spinner with no progress value.
     */
    public static ProgressDialog createIndeterminateProgressDialog(Activity activity, int id, String message,
            boolean cancellable, ProgressDialogListener listener) {
        return createProgressDialog(activity, id, message, cancellable, listener, ProgressDialog.STYLE_SPINNER);
    }

    /**
     * A horizontal bar whose max and progress the caller sets.
     */
    public static ProgressDialog createDeterminateProgressDialog(Activity activity, int id, String message,
            boolean cancellable, ProgressDialogListener listener) {
        return createProgressDialog(activity, id, message, cancellable, listener, ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * Returns the ProgressDialog type, not just Dialog, so callers can set max and progress on it.
     */
    private static ProgressDialog createProgressDialog(Activity activity, final int id, String message,
            boolean cancellable, final ProgressDialogListener listener, int style) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(style);
        // Only the spinner style is indeterminate; the horizontal bar shows the caller's values.
        dialog.setIndeterminate(style == ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        // When cancellable is false the back key cannot cancel, so the listener is never called
        // from it.
        dialog.setCancelable(cancellable);
        // The return value is ignored, as removeWhenClosed hands back the same object it was
        // given.
        removeWhenClosed(activity, id, dialog, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) listener.onProgressDialogCancel(id);
            }
        });
        return dialog;
    }

    /** A warning whose positive button reports onWarningDialogOK. */
    private static AlertDialog.Builder warning(Activity activity, final int id, String message, int positive,
            final WarningDialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onWarningDialogOK(id);
                    }
                });
    }

    /**
     * Shared by both warning dialogs so cancelling is reported the same way as No.
     */
    private static DialogInterface.OnCancelListener warningCancel(final int id,
            final WarningDialogListener listener) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onWarningDialogCancel(id);
            }
        };
    }

    /**
     * Attaches the cancel listener, which may be null, and a dismiss listener that calls
     * activity.removeDialog(id). Android dismisses a dialog after cancelling it, so a back key
     * runs the cancel callback and then the removal. The removal keeps the activity from reshowing
     * a stale dialog with the same id.
     */
    private static <T extends Dialog> T removeWhenClosed(final Activity activity, final int id, T dialog,
            DialogInterface.OnCancelListener onCancel) {
        dialog.setOnCancelListener(onCancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                activity.removeDialog(id);
            }
        });
        return dialog;
    }
}
