package it.albetec.mvp;

/**
 * UI flags that RosterLocalStore.loadState reads back; saveState takes the same three values.
 */
public final class LocalUiState {
    public final String selectedSlot;
    public final boolean calendarExpanded;
    public final boolean trainingsExpanded;

    LocalUiState(String selectedSlot, boolean calendarExpanded, boolean trainingsExpanded) {
        this.selectedSlot = selectedSlot;
        this.calendarExpanded = calendarExpanded;
        this.trainingsExpanded = trainingsExpanded;
    }
}
