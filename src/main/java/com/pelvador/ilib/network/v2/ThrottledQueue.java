/*
 * Runs submitted Runnables on an executor with at most maxConcurrent of them running at once.
 * Waiting and running tasks are kept in two circular doubly linked rings of TaskNode, reached
 * through tail and active, and both rings and activeCount are guarded by lock. Submitting links a
 * node into the waiting ring and calls pump. Each finished task calls finish, which frees its slot
 * and starts at most one waiting task. Callers hold the node as a TaskHandle to cancel it or move
 * it to the front.
 */
package com.pelvador.ilib.network.v2;

import java.util.concurrent.Executor;

import com.pelvador.ilib.network.NetworkInit;

class ThrottledQueue {
    private final Object lock = new Object();
    private final int maxConcurrent;
    private final Executor executor;

    //< Variable
    private TaskNode active = null;
    /**
     * Number of nodes in the active ring, kept in step with it under lock.
     */
    private int activeCount = 0;
    /**
     * The waiting node that finish starts next, or null when nothing waits.
     */
    private TaskNode tail;

    //< Constructor
    /**
     * Default queue size
     */
    public ThrottledQueue() {
        this(8);
    }

    /**
     * Default Executor
     *
     * @param maxConcurrent maximum number of tasks running at once
     */
    ThrottledQueue(final int maxConcurrent) {
        this(maxConcurrent, NetworkInit.getExecutor());
    }

    ThrottledQueue(final int maxConcurrent, final Executor executor) {
        this.maxConcurrent = maxConcurrent;
        this.executor = executor;
    }

    //< Business Logic
    private void pump() {
        finish(null);
    }

    private void finish(final TaskNode node) {
        TaskNode nextNode = null;
        // 若執行動作執行完畢項目不為空的時候, 釋放執行完畢的項目, 並刪除之
        // 告知釋放佔用的工作
        // 若當前執行項目不大於佇列最大量 && 佇列不空時, 取得下一個 node 並將之移入
        // 動作關聯, 並執行之
        synchronized (lock) {
            if (node != null) {
                active = node.unlink(active);
                activeCount--;
            }
            // One call starts at most one task, so with maxConcurrent 8 and three tasks submitted,
            // each submit's pump starts one of them.
            if (activeCount < maxConcurrent && tail != null) {
                nextNode = tail;
                tail = nextNode.unlink(tail);
                // The started node moves to the active ring, which keeps next non-null, so the
                // started flag is what stops cancel and release from touching it.
                active = nextNode.link(active, false);
                activeCount++;
                nextNode.setStarted(true);
            }
        }

        // The task is handed to the executor outside the lock, so lock is not held while work is
        // handed off.
        if (nextNode != null) {
            execute(nextNode);
        }
    }

    private void execute(final TaskNode node) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    node.getTask().run();
                } finally {
                    // Runs in finally so the slot is freed and the next task started even if the
                    // task throws.
                    finish(node);
                }
            }
        });
    }

    TaskHandle submit(final Runnable task) {
        return enqueue(task, true);
    }

    TaskHandle enqueue(final Runnable task, final boolean insertFront) {
        final TaskNode node = new TaskNode(task);

        synchronized (lock) {
            // With insertFront true the new node becomes tail and is started before tasks already
            // waiting: submit A then B, and B runs first.
            tail = node.link(tail, insertFront);
        }

        // 執行緒加入後要執行啟動
        pump();
        return node;
    }


    //< Support
    interface TaskHandle {
        boolean cancel();

        void release();
    }

    /**
     * 佇列
     */
    private class TaskNode implements TaskHandle {
        private static final boolean assertionsOff = true;
        //< TaskNode Field
        private final Runnable task;
        private boolean started;
        //< TaskNode Field
        // Linked list structure
        private TaskNode prev;
        private TaskNode next;

        //< Constructor
        TaskNode(final Runnable task) {
            this.task = task;
        }

        //< Writer
        TaskNode unlink(final TaskNode node) {
            if (!assertionsOff && prev == null) throw new AssertionError();
            if (!assertionsOff && next == null) throw new AssertionError();
            TaskNode bump = node;
            if (node == this) {
                // Removing the node the caller points at moves the pointer to its prev, or to null
                // when it was the only node.
                bump = node.prev == this ? null : node.prev;
            }
            prev.next = next;
            next.prev = prev;
            next = prev = null;
            return bump;
        }// End of unlink()

        // 回串聯鏈首目錄
        TaskNode link(TaskNode node, final boolean insertFront) {
            if (!assertionsOff && prev != null) throw new AssertionError();
            if (!assertionsOff && next != null) throw new AssertionError();
            if (node == null) {
                // An empty ring becomes a single node pointing to itself both ways.
                node = next = prev = this;
            } else {
                prev = node;
                next = node.next;
                prev.next = next.prev = this;
            }
            // The node is always placed after the given one; insertFront only chooses whether the
            // new node becomes the returned pointer.
            return insertFront ? this : node;
        }// End of link()

        //< Reader
        public boolean isStarted() {
            return started;
        }

        //< Getter
        Runnable getTask() {
            return task;
        }

        //< Setter
        void setStarted(boolean started) {
            this.started = started;
        }

        @Override
        public boolean cancel() {
            synchronized (lock) {
                boolean retVal = false;
                // A node that has not started and is still linked is waiting, so it is unlinked
                // from the waiting ring.
                if (!isStarted() && next != null) {
                    tail = unlink(tail);
                    retVal = true;
                }
                return retVal;
            }
        }

        /**
         * 若項目尚未執行, 將之移到佇列首
         */
        @Override
        public void release() {
            synchronized (lock) {
                if (!isStarted() && next != null) {
                    tail = unlink(tail);
                    // Unlinking then relinking at tail makes this node the next one finish starts.
                    tail = link(tail, true);
                }
            }
        }

    }
}
