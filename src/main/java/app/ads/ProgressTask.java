/*
 * Runs a subclass's doWork on an AsyncTask background thread and passes its integer to onResult on
 * the main thread, optionally behind an indeterminate progress dialog. showProgress builds and
 * shows the dialog, while runSilently runs without one. onBefore runs just before the work, and
 * cancelling the dialog calls onUserCancel and cancels the task, which then reports -6.
 */
package app.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class ProgressTask {
    protected ProgressDialog progressDialog = null;
    protected Activity activity;
    /**
     * Set true by showProgress and false by runSilently.
     */
    protected boolean running = true;
    private boolean cancelDisabled = false;
    /**
     * 0 selects the default dialog theme.
     */
    private int themeResId = 0;

    public void showProgress(final Activity activity, String title, String msg, int icon) {
        running = true;
        this.activity = activity;
        progressDialog = null;
        if (themeResId != 0) {
            progressDialog = new ProgressDialog(activity, themeResId);
        } else {
            progressDialog = new ProgressDialog(activity);
        }
        final ProgressAsyncTask task = new ProgressAsyncTask(progressDialog);
        if (progressDialog != null) {
            if (icon != 0) {
                progressDialog.setIcon(icon);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(true);
            // When cancelDisabled is true the user cannot dismiss the dialog, so the cancel
            // listener never fires.
            progressDialog.setCancelable(!cancelDisabled);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {//user cancelled progress
                    onUserCancel();
                    // cancel(false) does not interrupt doWork; the work runs to its end, and
                    // onCancelled then routes to onPostExecute, which reports -6 instead of the
                    // computed value.
                    task.cancel(false);

                }
            });
        }
        task.execute();
    }

    public abstract void onResult(int result);

    public abstract int doWork();

    public void onUserCancel() {
    }

    public void runSilently() {
        running = false;
        // A null dialog makes both onPreExecute and onPostExecute skip all dialog handling.
        final ProgressAsyncTask task = new ProgressAsyncTask(null);
        task.execute();
    }

    public ProgressTask() {
        super();
    }

    private class ProgressAsyncTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog dialog;

        ProgressAsyncTask(ProgressDialog dlg) {
            this.dialog = dlg;
        }

        @Override
        protected Integer doInBackground(String... params) {

            return doWork();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {
                }
            }
            // -6 reports a cancelled task
            onResult(isCancelled() ? -6 : result);

        }

        @Override
        protected void onCancelled(Integer result) {
            // Sharing onPostExecute means the dialog is dismissed and onResult is called on both
            // the normal and the cancelled path.
            onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            // Showing a dialog on a finishing activity can throw, so this is guarded and any
            // exception is swallowed.
            if (dialog != null && isActivityAlive()) {
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
            onBefore();
        }

    }

    ;

    public void onBefore() {
    }

    public boolean isActivityAlive() {
        try {
            return (activity != null && !activity.isFinishing());
        } catch (Exception e) {
        }
        return false;
    }
}
