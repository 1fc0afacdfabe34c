package app.setup;

final class ResumeTask implements Runnable {
    private Machine task;

    ResumeTask(Machine task) {
        this.task = task;
    }

    /**
     * The machine is reset first so it resumes with the settings applied.
     */
    public final void run() {
        task.reset();
        task.resume();
    }
}
