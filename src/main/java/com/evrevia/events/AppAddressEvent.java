/*
 * Declares an empty class whose instances carry no data beyond their type.
 */
package com.evrevia.events;

public class AppAddressEvent {
}
