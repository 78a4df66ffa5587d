package it.albetec.mvp;

import java.util.List;

/**
 * What the team server returns for an instructor at bootstrap: the organization's teams.
 */
public final class InstructorBootstrap {
    public final List<Team> teams;

    InstructorBootstrap(List<Team> teams) {
        this.teams = teams;
    }
}
