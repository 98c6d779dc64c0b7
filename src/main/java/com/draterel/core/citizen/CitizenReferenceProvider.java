package com.draterel.core.citizen;

import java.util.List;

/** Provides additional reference entries for a citizen, e.g. references in foreign modules. */
@FunctionalInterface
public interface CitizenReferenceProvider {

    /** The external references of the given citizen id. */
    List<CitizenReference> find(String citizenId);
}
