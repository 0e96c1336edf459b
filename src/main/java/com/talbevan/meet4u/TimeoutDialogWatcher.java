/*
 * Shows a dialog for a running ApiTask and, after 10 seconds, reveals its cancel button through a
 * background thread and a Handler. Cancelling the dialog, by that button or otherwise, cancels the
 * task without interrupting it. The Search key is swallowed while the dialog is open.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.talbevan.net.ApiTask;

class TimeoutDialogWatcher implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener, Handler.Callback, View.OnClickListener, Runnable {
		private Handler handler;
		private final Dialog dialog;
		private final ApiTask task;

		public TimeoutDialogWatcher(Dialog dialog, ApiTask task) {
			this.dialog = dialog;
			this.task = task;
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			View cancel = dialog.findViewById(R.id.cancel);
			cancel.setVisibility(View.VISIBLE);
			return true;
		}

		public void start() {
			// Created in start, so start must run on a thread with a Looper, and before run needs
			// the handler.
			handler = new Handler(this);
			View cancel = dialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(this);
			
			dialog.setOnCancelListener(this);
			dialog.setOnKeyListener(this);
			
			new Thread(this, TimeoutDialogWatcher.class.getSimpleName()).start();
			dialog.show();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Passing false lets a request already running finish rather than be interrupted.
			task.cancel(false);
		}
		
		@Override
		public void onClick(View cancel) {
			dialog.cancel();
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes only the Search key; every other key is handled as usual.
			return keyCode == KeyEvent.KEYCODE_SEARCH;	
		}

		@Override
		public void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
			// The button is revealed even if the sleep is interrupted or the dialog has already
			// closed.
			handler.sendEmptyMessage(1);
		}
	}
