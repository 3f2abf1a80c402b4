/*
 * Sends one request at a time from three lists, taking from the priority list first, then the get
 * list, then the inferior list. handleQueue marks the request as awaiting an acknowledgement,
 * hands it to QueueListener.onSend and waits on lock for up to 5000 ms. resetWaiting clears the
 * mark when a reply arrives; if the mark is still set after the wait, the request goes back to the
 * head of its list until the retry limit is reached, and then it is dropped. onFailed reports each
 * of these outcomes. Producers and the thread share lock, and setSendEnabled pauses the loop on
 * threadLock.
 */
package com.bosch.rrc.app.common;

import java.util.LinkedList;

import com.bosch.rrc.app.schedule.MessageRequest;
import com.bosch.rrc.app.util.Logger;

/**
 * Queues messages and hands them to a listener for sending, retrying lost ones
 */
public class MessageQueueThread extends Thread {
    /**
     * Callback interface
     */
    public interface QueueListener {
        public void onSend(MessageRequest request);
        public void onFailed(MessageRequest request, boolean droppedMsg);
        public void onClear();
    }

    private final static String tag = MessageQueueThread.class.getSimpleName();

    /**
     * Only the references are volatile; the contents of the lists are read and changed under lock.
     */
    private volatile LinkedList<MessageRequest> getQueue = new LinkedList<MessageRequest>();
    private volatile LinkedList<MessageRequest> priorityQueue = new LinkedList<MessageRequest>();
    private volatile LinkedList<MessageRequest> inferiorQueue = new LinkedList<MessageRequest>();
    private final Object lock = new Object();
    private final Object threadLock = new Object();
    /**
     * Cleared by stopThread; the loop ends after the current pass.
     */
    private boolean running = true;
    /**
     * While false, run waits on threadLock until setSendEnabled(true) notifies it or 15000 ms
     * pass, then checks again.
     */
    private boolean sendEnabled = true;
    /**
     * Set when a request is handed off, cleared by resetWaiting on a reply or by handleQueue after
     * a timeout; while it is set, no other request is sent.
     */
    private volatile boolean awaitingAck = false;

    /**
     * A single counter for the whole queue, not one per request; it resets when a request is
     * acknowledged, dropped, or when a pass finds nothing awaiting an acknowledgement.
     */
    private int retryCount;

    /**
     * Also read from transport threads through isValidResponse.
     */
    private MessageRequest currentMessage;

    private QueueListener listener;

    public MessageQueueThread(QueueListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * The add...First methods are used only for retries, so a lost request goes ahead of newer
     * ones in its list.
     */
    private void addToGetQueueFirst(MessageRequest mr) {
        synchronized (lock) {
            if (mr != null) {
                getQueue.addFirst(mr);
                Logger.warning(tag, "addGetFirst(" + mr.getPath() + "); GetQueue size: " + getQueue.size());
            }
            // Holding lock again here is fine because monitors are re-entrant; by retry time
            // awaitingAck is already false, so the notify goes through.
            notifyThread();
        }
    }

    private void addToInferiorQueueFirst(MessageRequest mr) {
        synchronized (lock) {
            if (mr != null && !inferiorQueue.contains(mr)) {
                inferiorQueue.addFirst(mr);
                Logger.warning(tag, "addInferiorFirst(" + mr.getPath() + "); InferiorQueue size: " + inferiorQueue.size());
            }
            notifyThread();
        }
    }

    private void addToPriorityQueueFirst(MessageRequest mr) {
        synchronized (lock) {
            if (mr != null) {
                priorityQueue.addFirst(mr);
                Logger.warning(tag, "addPriorityFirst(" + mr.getPath() + "); PriorityQueue size: " + priorityQueue.size());
            }
            notifyThread();
        }
    }

    private void handleQueue() {
        synchronized (lock) {
            currentMessage = null;
            boolean drop = true;
            // While an acknowledgement is awaited, the pass sends nothing and only waits.
            if ((!getQueue.isEmpty() || !priorityQueue.isEmpty() || !inferiorQueue.isEmpty()) && !awaitingAck) {
                awaitingAck = true;

                currentMessage = priorityQueue.poll();
                if (currentMessage == null){
                    currentMessage = getQueue.poll();
                }
                if (currentMessage == null){
                    currentMessage = inferiorQueue.poll();
                }
                if (currentMessage != null) {
                    Logger.warning(tag, "handleQueue(); sendPacket " + currentMessage.getPath() + " (type: " + currentMessage.getType() + ")");
                    Logger.info(tag, "PrioSize: " + priorityQueue.size() + "; GetSize: " + getQueue.size());
                    // onSend runs while lock is held, so producers block until the transport call
                    // returns.
                    listener.onSend(currentMessage);
                }
            }
            try {
                // wait releases lock. Because plain notifies are skipped while awaitingAck is set,
                // only resetWaiting, a forced notify or the 5000 ms timeout ends it.
                lock.wait(5000);
                // Example: an alarm times out with retryCount 0 and is retried (count 1), times
                // out again and is retried (count 2), and on the third timeout is dropped, so it
                // is sent at most 3 times. Other types are sent up to 16 times.
                if(awaitingAck) {
                    awaitingAck = false;
                    // alarm messages (type 6) get fewer retries than other messages
                    if ((currentMessage.getType() != 6 && (retryCount < 15)) ||
                            (currentMessage.getType() == 6 && (retryCount < 2))) {
                        Logger.debug(tag, "lost message " + currentMessage.getPath() + "(" + retryCount + " retries);");
                        // Mirrors GatewayClient's routing by type; an unknown type counts as
                        // retried but is not put back in any list.
                        switch (currentMessage.getType()) {
                            case 1:
                            case 2:
                                addToPriorityQueueFirst(currentMessage);
                                break;
                            case 3:
                                addToGetQueueFirst(currentMessage);
                                break;
                            case 5:
                            case 6:
                                addToPriorityQueueFirst(currentMessage);
                                break;
                            case 4:
                                addToInferiorQueueFirst(currentMessage);
                                break;
                            default:
                                break;
                        }
                        retryCount++;
                        drop = false;
                    } else {
                        Logger.debug(tag, "Message dropped; (" + currentMessage.getPath() + "-" + currentMessage.getType() + ")");
                        retryCount = 0;
                    }
                    // Runs after any re-queue, with drop false for a retry and true for a drop.
                    listener.onFailed(currentMessage, drop);
                } else {
                    retryCount = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enqueue a message for send
     */
    public void addToGetQueueLast(MessageRequest mr) {
        // a duplicate request replaces the queued one and takes over its listeners
        synchronized (lock) {
            // A matching request keeps the old request's place in line.
            if (mr != null && !getQueue.contains(mr)) {
                getQueue.addLast(mr);
                Logger.warning(tag, "addGetLast(" + mr.getPath() + "); GetQueue size: " + getQueue.size());
            } else if (mr != null) {
                Logger.warning(tag, "replaceGetLast(" + mr.getPath() + "); GetQueue size: " + getQueue.size() + " New body: " + mr.getBody());
                int index = getQueue.indexOf(mr);
                mr.addItems(getQueue.get(index).getItems());
                getQueue.set(index, mr);
            }
            notifyThread();
        }
    }

    /**
     * Enqueue an inferior (low-prio, background) message for send
     */
    public void addToInferiorQueueLast(MessageRequest mr) {
        synchronized (lock) {
            // Same replace-in-place rule as the get list, so an equal background request never
            // appears twice.
            if (mr != null && !inferiorQueue.contains(mr)) {
                inferiorQueue.addLast(mr);
                Logger.warning(tag, "addInferiorLast(" + mr.getPath() + "); InferiorQueue size: " + inferiorQueue.size()
                        + " Body: " + mr.getBody());
            } else if (mr != null) {
                Logger.warning(tag, "replaceInferiorLast(" + mr.getPath() + "); InferiorQueue size: " + inferiorQueue.size()
                        + " New body: " + mr.getBody());
                int index = inferiorQueue.indexOf(mr);
                mr.addItems(inferiorQueue.get(index).getItems());
                inferiorQueue.set(index, mr);
            }
            notifyThread();
        }
    }

    /**
     * Enqueue a message for send
     */
    public void addToPriorityQueueLast(MessageRequest mr) {
        synchronized (lock) {
            // Same replace-in-place rule; a plain add is not logged here.
            if (mr != null && !priorityQueue.contains(mr)) {
                priorityQueue.addLast(mr);
            } else if (mr != null) {
                Logger.warning(tag, "replacePriorityLast(" + mr.getPath() + "); PriorityQueue size: " + priorityQueue.size()
                        + " New body: " + mr.getBody());
                int index = priorityQueue.indexOf(mr);
                mr.addItems(priorityQueue.get(index).getItems());
                priorityQueue.set(index, mr);
            }
            notifyThread();
        }
    }

    /**
     * Clear the get queue elements
     */
    public void clearGetQueue() {
        // Leaves awaitingAck and the request in flight unchanged.
        synchronized (lock) {
            Logger.info(tag, "Clear mGetQueue " + getQueue.size());
            getQueue.clear();
        }
    }

    public void notifyThread() {
        notifyThreadIf(false);
    }

    /**
     * notify wakes the one thread waiting on lock; while an acknowledgement is awaited, only a
     * forced call wakes it, so new enqueues do not cut the 5000 ms wait short.
     */
    public void notifyThreadIf(boolean force) {
        synchronized (lock) {
            if (!awaitingAck || force)
                lock.notify();
        }
    }

    /**
     * Clearing the mark before notifying lets handleQueue see an acknowledged request and reset
     * retryCount instead of retrying.
     */
    public void resetWaiting() {
        awaitingAck = false;
        notifyThread();
    }

    /**
     * Disabling takes effect at the next loop turn; a pass already waiting on lock finishes first.
     */
    public void setSendEnabled(boolean enabled) {
        sendEnabled = enabled;
        if (enabled) {
            synchronized (threadLock) {
                threadLock.notify();
            }
        }
    }

    /**
     * Callbacks fail before the loop ends. The forced notify wakes only a wait on lock; a thread
     * paused on threadLock notices running is false within 15000 ms.
     */
    public void stopThread() {
        listener.onClear();
        Logger.info(tag, "QueueThread stopThread");
        running = false;
        notifyThreadIf(true);
    }

    /**
     * Only types 1 and 3 are checked: the path before '?' must appear in the reply, so "/a/b?x=1"
     * needs "/a/b". All other types are accepted.
     */
    public boolean isValidResponse(String decodeResponse) {
        boolean valid = false;
        if (currentMessage.getType() == 1 ||
                currentMessage.getType() == 3) {
            String path = currentMessage.getPath().split("\\?")[0];
            if (decodeResponse.contains(path)) {
                valid = true;
            } else {
                Logger.verbose(tag, "unknown message received: " + decodeResponse);
                valid = false;
            }
        } else {
            valid = true;
        }
        return  valid;
    }

    @Override
    public void run() {
        Logger.info(tag, "QueueThread started");
        while (running) {
            if (sendEnabled) {
                handleQueue();
            } else {
                synchronized (threadLock) {
                    try {
                        threadLock.wait(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Logger.info(tag, "QueueThread stopped");
    }
}
