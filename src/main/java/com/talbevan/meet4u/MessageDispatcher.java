/*
 * Drains LongPollManager's pending-message queue on a background thread and posts each message to
 * a Handler. On the Handler's thread, each message is dispatched to whichever MeetActivity is
 * current at that moment.
 */
package com.talbevan.meet4u;

import android.os.Handler;
import android.os.Message;

import com.talbevan.meet4u.server.ServerMessage;

class MessageDispatcher implements Handler.Callback, Runnable {
		private final Handler handler;
		final LongPollManager poller;

		public MessageDispatcher(LongPollManager poller) {
			this.poller = poller;
			// The Handler binds to the Looper of the thread that builds this dispatcher.
			handler = new Handler(this);
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			ServerMessage m = (ServerMessage)msg.obj;
			MeetActivity a = MeetApp.getInstance().getActivity();
			// If no activity is available yet, dispatch queues the message again.
			poller.dispatch(a, m);
			return true;
		}
		
		public void start() {
			new Thread(this, MessageDispatcher.class.getSimpleName()).start();
		}
		
		@Override
		public void run() {
			while (true) {
				ServerMessage message = poller.pendingMessages.poll();
				if (message == null) {
					// The thread ends as soon as the queue is empty.
					break;
				}
				handler.obtainMessage(1, message)
				.sendToTarget();
			}
		}
	}
