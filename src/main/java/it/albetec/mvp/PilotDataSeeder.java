/*
 * Non-instantiable holder whose seed entry point hands the given trainings list to
 * RosterLocalStore.loadTrainings.
 */
package it.albetec.mvp;

import java.util.List;
import java.util.Map;

public final class PilotDataSeeder {

    private PilotDataSeeder() {
    }

    public static void seed(
            List<Team> teams,
            List<Slot> slots,
            List<Training> trainings,
            List<Player> players,
            Map<String, Map<Integer, Boolean>> callupsBySlot,
            RosterLocalStore store
    ) {
        store.loadTrainings(trainings);
    }
}
