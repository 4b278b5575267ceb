/*
 * Process-wide event bus. post logs each event with the posting thread, unless its code was passed
 * to ignoreCodes, then pushes it into a serialized PublishSubject. toObservable lets subscribers
 * filter by class. Subscribers see only events posted after they attach; nothing is replayed.
 */
package com.evsafen.rxbus;

import com.evsafen.sdk.utils.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RxBus {

	public static final String TAG = "RxBus";

	/**
	 * toSerialized lets several threads call onNext without overlapping deliveries.
	 */
	private Subject<RxEvent> subject = PublishSubject.<RxEvent>create().toSerialized();

	private Set<Integer> ignoredCodes = new HashSet<>();

	/**
	 * A fresh formatter per call means no SimpleDateFormat is shared between threads; output looks
	 * like 14:03:07.125.
	 */
	public static String currentTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		return simpleDateFormat.format(new Date());
	}

	private RxBus() {

	}

	private static volatile RxBus instance;

	public static RxBus getInstance() {
		if (instance == null) {
			synchronized (RxBus.class) {
				if (instance == null) {
					instance = new RxBus();
				}
			}
		}
		return instance;
	}

	public void post(RxEvent event) {
		String thread = Thread.currentThread().toString();

		String description = event.toString() + "\t" + thread;

		// Ignoring a code only silences logging; the event is still delivered below.
		if (!ignoredCodes.contains(event.code)) {
			LogManager.logKeyValue(TAG, description);
		}

		subject.onNext(event);
	}

	/**
	 * ofType drops items that are not instances of payloadType.
	 */
	public <T> Observable<T> toObservable(Class<T> payloadType) {
		return subject.ofType(payloadType);
	}

	public Observable<RxEvent> toObservable() {
		return toObservable(RxEvent.class);
	}

	public void ignoreCodes(int... codes) {
		if (codes == null || codes.length == 0) {
			return;
		}
		for (int code : codes) {
			ignoredCodes.add(code);
		}
	}
}
