/*
 * Pairs one navigation progress snapshot with the language its text is built in; both are stored
 * as given and never changed.
 */
package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.navigation.NavigationProgress;

import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/**
 * Live navigation progress, shown as text only.
 */
public class NavigationProgressEvent {
    private final NavigationProgress progress;
    /**
     * Travels with the progress so the receiver needs no language of its own.
     */
    private final ELanguage language;

    public NavigationProgressEvent(NavigationProgress progress, ELanguage language) {
        this.progress = progress;
        this.language = language;
    }

    public NavigationProgress getProgress() {
        return progress;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
