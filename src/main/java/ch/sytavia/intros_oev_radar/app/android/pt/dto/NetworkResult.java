/*
 * Result type whose private constructor lets only the nested Success, which carries data, and
 * Error, which carries a throwable, extend it, so callers branch with instanceof.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.dto;

public abstract class NetworkResult<T> {

    public static final class Success<T> extends NetworkResult<T> {
        public T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends NetworkResult<T> {
        public Throwable throwable;

        public Error(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    private NetworkResult() { }

}
