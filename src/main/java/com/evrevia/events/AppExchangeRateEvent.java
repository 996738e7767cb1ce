/*
 * Declares an empty class; an instance conveys only its type, with no payload.
 */
package com.evrevia.events;

public class AppExchangeRateEvent {
}
