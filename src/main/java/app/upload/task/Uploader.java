/*
 * Holds one process-wide FIFO of tasks: any thread may enqueue, and take blocks until a task
 * arrives. With a single consumer, tasks run in insertion order. The queue has no capacity set, so
 * add does not wait.
 */
package app.upload.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 数据上传单例: 保存待上传的任务，由运行中的 TaskQueue 依次执行。没有 TaskQueue 运行时，任务等待下一个。
 */
public class Uploader {
    private static Uploader instance = null;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    private Uploader() {
    }

    public static synchronized Uploader getInstance() {
        if (instance == null)
            instance = new Uploader();
        return instance;
    }

    public void enqueue(Runnable task) {
        tasks.add(task);
    }

    Runnable take() throws InterruptedException {
        return tasks.take();
    }
}
