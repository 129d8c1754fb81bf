// Stand-in for androidx.room:room-rxjava3 (androidx.room.rxjava3.RxRoom), which is not served
// here. Only createSingle(Callable), as the generated StopDao_Impl and TripDao_Impl call it: the
// query runs on the subscribing thread each time the Single is subscribed.
package androidx.room.rxjava3;

import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.Callable;

public final class RxRoom {

    private RxRoom() { }

    public static <T> Single<T> createSingle(final Callable<? extends T> callable) {
        return Single.fromCallable(callable);
    }
}
