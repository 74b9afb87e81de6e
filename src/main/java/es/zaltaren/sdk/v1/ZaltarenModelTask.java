package es.zaltaren.sdk.v1;

/**
 * The retrieval of a building's positioning model, the AP models that building detection reads,
 * reported step by step to a callback.
 */
public final class ZaltarenModelTask {
    private ZaltarenModelTask() {
    }

    public enum ProcessingSteps {
        DOWNLOADING_MODELS
    }

    public interface ModelOfBuildingTaskCallback {
        enum ErrorType {
            DOWNLOAD_FAILED
        }

        void onAddedToQueue(String buildingIdentifier);

        void onStarted(String buildingIdentifier);

        void onStep(String buildingIdentifier, ProcessingSteps step, float stepProgressFactor);

        void onError(String buildingIdentifier, ErrorType error);

        void onFinish(String buildingIdentifier);

        void onCancel(String buildingIdentifier);
    }
}
