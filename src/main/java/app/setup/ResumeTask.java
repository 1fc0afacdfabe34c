package app.setup;

final class ResumeTask implements Runnable {
    private Machine machine;

    ResumeTask(Machine machine) {
        this.machine = machine;
    }

    /**
     * The machine is reset first so it resumes with the settings applied.
     */
    public final void run() {
        machine.reset();
        machine.resume();
    }
}
