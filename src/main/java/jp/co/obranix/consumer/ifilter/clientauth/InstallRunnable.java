/*
 * Creates an InstallTask for the typed password, stores it on the activity so its dialog can be
 * dismissed later, and starts it with no parameters.
 */
package jp.co.obranix.consumer.ifilter.clientauth;

class InstallRunnable implements Runnable {
    final ConfirmListener listener;
    final String password;

    InstallRunnable(ConfirmListener confirmListener, String password) {
        this.listener= confirmListener;
        this.password = password;
    }

    @Override
    public void run() {
        listener.installer.installTask = listener.installer.new InstallTask(listener.context, password);
        listener.installer.installTask.execute(new Integer[0]);
    }
}
