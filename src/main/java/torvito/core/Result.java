package torvito.core;

/**
 * Outcome of a background call: an error, or success with the data the call produced.
 */
public class Result {

    public enum Error { NETWORK, OFFLINE }

    private final Error error;
    private final Object data;

    public Result(Error error) {
        this(error, null);
    }

    public Result(Error error, Object data) {
        this.error = error;
        this.data = data;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Error getError() {
        return error;
    }

    public Object getData() {
        return data;
    }
}
