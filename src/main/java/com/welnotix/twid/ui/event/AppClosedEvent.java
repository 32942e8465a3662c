/*
 * Empty event type with no state; UiEvents.ClearPwdCache subclasses it.
 */
package com.welnotix.twid.ui.event;

public class AppClosedEvent {
}
