/*
 * Turns the outcome of a QP info request into one result event published through a shared
 * AsyncSubject. init listens on the event bus for the first info event and allows three seconds
 * for it. A ready or failed event is forwarded as the result. A downloading event starts a second
 * wait, with a limit taken from its payload, for a download success or failure, and that outcome
 * is reported as a finished tag. A timeout in either stage produces its own registered tag; other
 * errors are only logged and leave the subject uncompleted.
 */
package app.telnevio;

import com.obdetro.fenlatix.core.QpLog;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.rxbus.TagRegistry;
import com.evsafen.sdk.errors.ThrowableFormatter;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class QpWaitingUpdater {
    public static final String TAG = "QpWaitingUpdater";
    /**
     * These codes are obtained from TagRegistry when the class loads and travel in RxEvent just
     * like bus codes, so subscribers can tell the synthetic outcomes apart by rxEvent.code.
     */
    public static final int REQUEST_TIMEOUT = TagRegistry.register("请求QP信息超时");
    public static final int DOWNLOAD_TIMEOUT = TagRegistry.register("下载QP包超时");
    public static final int DOWNLOAD_FINISHED = TagRegistry.register("下载QP包结束");

    /**
     * 用于获取QP等待结果
     */
    private static final AsyncSubject<RxEvent> resultSubject = AsyncSubject.create();


    /**
     * Second stage, reached only from init after a downloading event. take(1) keeps just the first
     * success or failure event, and the timeout, in milliseconds, bounds the wait for it.
     */
    private static void waitForDownloadEvent(long downloadWaitTime) {
        RxBus.getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent rxEvent) throws Exception {
                        return rxEvent.code == QpEvents.QP_DOWNLOAD_SUCCESS || rxEvent.code == QpEvents.QP_DOWNLOAD_FAILED;
                    }
                })
                .take(1L)
                .timeout(downloadWaitTime, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<RxEvent>() {
                              @Override
                              public void accept(RxEvent rxEvent) throws Exception {
                                  QpLog.logDebug(TAG, "Receive event " + rxEvent.toString());
                                  // Success and failure both map to the same finished tag; the
                                  // received download event itself is not forwarded.
                                  resultSubject.onNext(new RxEvent(DOWNLOAD_FINISHED));
                                  resultSubject.onComplete();
                              }
                          },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Only a timeout completes the subject; for any other error the
                                // subject never emits, so its subscribers keep waiting.
                                if (throwable instanceof TimeoutException) {
                                    QpLog.logDebug(TAG, "Download qp timeout");
                                    resultSubject.onNext(new RxEvent(DOWNLOAD_TIMEOUT));
                                    resultSubject.onComplete();
                                } else {
                                    QpLog.logDebug(TAG, "Error while download qp info: " + ThrowableFormatter.formatThrowable(throwable));
                                }
                            }
                        });
    }


    /**
     * take(1) ends the subscription after the first matching info event, and the three-second
     * timeout bounds the wait for that event.
     */
    public static void init() {
        QpLog.logDebug(TAG, "QpWaitingUpdater init()");
        RxBus.getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent rxEvent) throws Exception {
                        return rxEvent.code == QpEvents.QP_INFO_READY || rxEvent.code == QpEvents.QP_INFO_DOWNLOADING || rxEvent.code == QpEvents.QP_INFO_FAILED;
                    }
                })
                .take(1L)
                .timeout(3, TimeUnit.SECONDS)
                .subscribe(new Consumer<RxEvent>() {
                              @Override
                              public void accept(RxEvent rxEvent) throws Exception {
                                  QpLog.logDebug(TAG, "Receive event " + rxEvent.toString());
                                  if (rxEvent.code == QpEvents.QP_INFO_DOWNLOADING) {
                                      // The payload is read as a list whose first element is the
                                      // download wait in milliseconds; for example, [5000] gives
                                      // the second stage a five-second timeout. The Integer
                                      // unboxes and widens to long.
                                      List<Integer> payload = (List<Integer>) rxEvent.payload;
                                      long downloadWaitTime = payload.get(0);
                                      waitForDownloadEvent(downloadWaitTime);
                                  } else {
                                      // Ready and failed events are passed through unchanged as
                                      // the final result.
                                      resultSubject.onNext(rxEvent);
                                      resultSubject.onComplete();
                                  }
                              }
                          },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // As in the download stage, a non-timeout error is only logged and
                                // the subject stays open.
                                if (throwable instanceof TimeoutException) {
                                    QpLog.logDebug(TAG, "Request qp info timeout");
                                    resultSubject.onNext(new RxEvent(REQUEST_TIMEOUT));
                                    resultSubject.onComplete();
                                } else {
                                    QpLog.logDebug(TAG, "Error while request qp info :" + ThrowableFormatter.formatThrowable(throwable));
                                }
                            }
                        });

    }

    /**
     * An AsyncSubject emits only its last value and only after onComplete, and it replays that
     * value to late subscribers. Because the return type is Subject, callers can also push into
     * it.
     */
    public static Subject<RxEvent> getResultSubject() {
        return resultSubject;
    }


}
