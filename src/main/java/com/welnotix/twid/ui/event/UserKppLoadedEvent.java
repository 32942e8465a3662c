package com.welnotix.twid.ui.event;

/**
 * The user's key material is loaded, so the store can be opened again.
 */
public class UserKppLoadedEvent {
}
