/*
 * Keeps at most one long-poll request running and turns each response into app state changes.
 * processEvents walks the event list: control events stop the loop, service events toggle profile
 * permissions, counter updates are collected and applied after the loop, and all other events go
 * to dispatch. dispatch sends them to the current MeetActivity, or queues them in pendingMessages
 * for a MessageDispatcher when no activity is available. A successful response restarts the poll
 * unless a stop event arrived. A failure schedules a retry through startIfIdle 30 seconds later.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.NotificationCounters;
import com.talbevan.meet4u.server.PopupMessage;
import com.talbevan.meet4u.server.PopupNotice;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.Tariff;
import com.talbevan.meet4u.server.response.EventListResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Long-poll manager that handles server events, notifications and service changes.
 */
public class LongPollManager implements ApiListener {
	/**
	 * True while a request is outstanding; both result callbacks clear it.
	 */
	private boolean polling;
	/**
	 * Set when a response says to stop; only start() clears it, so startIfIdle will not resume
	 * after a server stop.
	 */
	private boolean stoppedByServer;

	/**
	 * A concurrent queue, because MessageDispatcher drains it on its own thread.
	 */
	ConcurrentLinkedQueue<ServerMessage> pendingMessages = new ConcurrentLinkedQueue<ServerMessage>(); 
	
	private void startLongPoll() {
		new ApiTask(this, new EventListResponse())
		.postXml(MeetApp.getHttpSession(), ApiUrl.LONG_POLL_URL.toString());
	}
	
	private boolean isConnected() {
		NetworkInfo netInfo = ((ConnectivityManager)MeetApp.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		// getActiveNetworkInfo gives null when there is no active network, which counts as
		// disconnected.
		return netInfo!=null && netInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	
	/**
	 * Message types that match no branch are dropped without any effect.
	 */
	void dispatch(MeetActivity activity, ServerMessage m) {
		if (activity == null) {
			pendingMessages.add(m);
		} else {
			if (m.isNewMessage()) {
				activity.onServerMessage(m);
			} else if (m.isSystemMessage()) {
				activity.onNotification(m);
			} else if (m.isSentGift()) {
				activity.onNotification(m);
			} else if (m.isPurchasePoints()) {
				activity.onNotification(m);
			} else if (m.isUserFavMe()) {
				activity.onNotification(m);
			} else if (m.isUserWatchMe()) {
				activity.onNotification(m);
			} else if (m.isUserLikeMe()) {
				activity.onNotification(m);
			} else if (m.isInfoMessage()) {
				activity.onNotification(m);
			} else if (m.isDialog()) {
				PopupMessage message = m.getDialog();
				// The popup appears only if NotificationFilter allows its contact.
				if (NotificationFilter.isAllowed(message.getContactId())) 
					activity.onPopup(message); 
			} else if (m.isPopupNotification()) {
				PopupNotice notice = m.getPopup();
				if (NotificationFilter.isAllowed(notice.getContactId()))
					activity.onPopupNotice(notice);
			} else if (m.isNewBuzz()) {
				activity.onBuzz(m.getBuzzCount());
			} else if (m.isContactReadChat()) {
				activity.onChatRead(m.getReadChatContactId());
			}
		}
	}
	
	/**
	 * Touches only a tariff that is already continuing: an order keeps it continuing and an expiry
	 * ends it. A tariff that is not continuing is left unchanged even by an order.
	 */
	private void applyTariff(Profile profile, boolean serviceOrdered) {
		Tariff tariff = profile.getTariffPlan();
		if (tariff != null) {
			if (tariff.isContinue()) {
				tariff.setContinue(serviceOrdered);
			}
		}
	}
	
	/**
	 * Flags are overwritten in event order, so the last control event decides. For example, a
	 * ThrowUser followed by a TimeOut leaves loginNeeded false. Once maintenance is set, later
	 * events never clear it.
	 */
	private boolean[] processEvents(EventListResponse response) {
		boolean startPoll = true;
		boolean loginNeeded = false;
		boolean maintenance = false;
		MeetApp app = MeetApp.getInstance();
		UserSession session = app.getUserSession();
		SessionState sessionState = app.getSessionState();
		List<ServerMessage> list = response.getEvents();
		
		if (list != null){
			// Counters are buffered rather than applied at once, so all other events in the
			// response are handled first.
			List<NotificationCounters> counters = new ArrayList<NotificationCounters>(1);
			for (ServerMessage m : list) {
				if (m.isAnotherLongPoll()) {
					startPoll = false;
					loginNeeded  = false;
				} else if (m.isClientClosed()) {
					startPoll = false;
					loginNeeded  = false;
				} else if (m.isNoSession()) {
					startPoll = false;
					loginNeeded  = false;
				} else if (m.isThrowUser()) {
					startPoll = false;
					loginNeeded  = true;
				} else if (m.isTimeOut()) {
					startPoll = false;
					loginNeeded  = false;
				} else if (m.isServerUnderMaintenance()) {
					maintenance = true;
					startPoll = false;
					loginNeeded  = false;
				} else if (m.isServiceOrdered()) {
					String type = m.getServiceName();
					Profile profile = session.getProfile();
					// The event's service name is compared against each ServiceType id; an unknown
					// id changes nothing.
					if (ServiceType.VIEW_GUESTS.getServiceId().equals(type)) {
						profile.setViewGuests(true);
						// Only the guests and fav-me services mark the lists as stale.
						sessionState.setStale(true);
					} else
					if (ServiceType.VIEW_FAV_ME.getServiceId().equals(type)) {
						profile.setViewWhoFavMe(true);
						sessionState.setStale(true);
					} else
					if (ServiceType.VIEW_LIKES_ME_WANT_DATE.getServiceId().equals(type)) {
						profile.setViewWhoLikesMe(true);
					} else
					if(ServiceType.VIEW_LIKERS.getServiceId().equals(type)){
						profile.setViewLikers(true);
					} else
					if (ServiceType.ADMOB_TARIFF.getServiceId().equals(type)) {
						applyTariff(profile, true);
					}
				} else if (m.isServiceExpired()) {
					String type = m.getServiceName();
					Profile profile = session.getProfile();
					if (ServiceType.VIEW_GUESTS.getServiceId().equals(type)) {
						profile.setViewGuests(false);
						sessionState.setStale(true);
					} else
					if (ServiceType.VIEW_FAV_ME.getServiceId().equals(type)) {
						profile.setViewWhoFavMe(false);
						sessionState.setStale(true);
					} else
					if (ServiceType.VIEW_LIKES_ME_WANT_DATE.getServiceId().equals(type)) {
						profile.setViewWhoLikesMe(false);
					} else
					if(ServiceType.VIEW_LIKERS.getServiceId().equals(type)){
						profile.setViewLikers(false);
					} else
					if (ServiceType.ADMOB_TARIFF.getServiceId().equals(type)) {
						applyTariff(profile, false);
					}
				} else if (m.isFreePoints()) {
					// Updates the invitation settings and redraws the slide menu if an activity is
					// showing.
					session.setInvitationSettings(m.getFreePoints());
					MeetActivity activity = app.getActivity();
					if (activity != null) {
						activity.refreshSlideMenu();
					}
				} 
				else if (m.isCounters()) { // handle messages counter after other messages are handled  
					counters.add(m.getCounters());
				} else {
					MeetActivity activity = app.getActivity();
					dispatch(activity, m);
				}
			}
			
			// Sorting uses the natural ordering of NotificationCounters and is skipped for zero or
			// one entry.
			int n = counters.size();
			if (n>1) {
				Collections.sort(counters);
			}
			
			if (n>0) {
				// apply the counters to the session, oldest first
				for (NotificationCounters counter : counters) {
					counter.copyChangesTo(session.getNotificationCounters());
				}
				MeetActivity activity = app.getActivity();
				if (activity!=null){
					activity.refreshSlideMenu();
				}
			}
		}

		// The order is fixed, and onSuccess reads it back by index: 0 startPoll, 1 loginNeeded, 2
		// maintenance.
		return new boolean[] {startPoll, loginNeeded, maintenance};
	}
	
	/**
	 * Also clears stoppedByServer, so an explicit start overrides an earlier stop.
	 */
	public void start() {
		startLongPoll();
		polling = true;
		stoppedByServer = false;
	}
	
	
	@Override
	public void onStart(ApiTask task) {
	}
	
	@Override
	public void onProgress(ApiTask task, int current, int total) {
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, so this callback must run on a thread that
	 * has one.
	 */
	@Override
	public void onError(ApiTask task, int code, String msg) {
		polling = false;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Retries only while the user session is still valid. startIfIdle then also checks
				// connectivity and the server-stop flag.
				if (MeetApp.getInstance().getUserSession().isSessionValid()) {
					startIfIdle();
				}
			}
		}, 30000);
	}
	
	/**
	 * Handled like any other failed poll.
	 */
	@Override
	public void onError(ApiTask task, int code, int messageCode) {
		// Passes a null text message to the other overload.
		onError(task, code, null);
	}
	
	@Override
	public void onSuccess(ApiTask task, ApiResponse response) {
		polling = false;
		boolean[] actions = processEvents((EventListResponse)response);
		boolean startPoll = actions[0];
		boolean loginNeeded = actions[1];
		boolean maintenance = actions[2];
		if (startPoll) {
			// The next poll begins as soon as this response is processed, with no delay.
			start();
		} else {
			stoppedByServer = true;
			MeetActivity activity = MeetApp.getInstance().getActivity();
			if (activity != null) {
				// Maintenance takes precedence over the login screen. With no activity showing,
				// the poll simply stays stopped.
				if (maintenance) {
					MaintenanceActivity.start(activity, R.string.under_maintenance);
				} else if (loginNeeded) {
					LogRegActivity.start(activity, false);
				}
			}
		}
	}
	
	@Override
	public void onFinished(ApiTask task) {
	}
	
	/**
	 * Each call starts a new thread that drains the queue once and then ends.
	 */
	public void startDispatcher() {
		new MessageDispatcher(this).start();
	}

	public void startIfIdle() {
		if (isConnected() && !polling && !stoppedByServer) {
			start();
		}
	}
}
