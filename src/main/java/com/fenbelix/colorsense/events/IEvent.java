/*
 * Interface with no members, so implementing it adds no methods to a class.
 */
package com.fenbelix.colorsense.events;

public interface IEvent {
}
