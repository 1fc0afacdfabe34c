package app.setup;

final class ResumeTask implements Runnable {
    private Machine task;

    ResumeTask(Machine task) {
        this.task = task;
    }

    /**
     * Settings are applied first so the machine resumes with them.
     */
    public final void run() {
        task.applySettings();
        task.resume();
    }
}
