package app.upload.task;

/**
 * 任务队列: 在自己的线程中按顺序执行 Uploader 中的任务。
 */
public class TaskQueue implements Runnable {
    private volatile boolean running = true;

    @Override
    public void run() {
        Uploader uploader = Uploader.getInstance();
        try {
            while (running) {
                uploader.take().run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queues the end of the loop behind the tasks already queued, so those still run.
     */
    public void stop() {
        Uploader.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                running = false;
            }
        });
    }
}
