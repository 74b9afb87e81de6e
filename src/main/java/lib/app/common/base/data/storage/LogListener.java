package lib.app.common.base.data.storage;

public interface LogListener {
    void log(String message);
}
