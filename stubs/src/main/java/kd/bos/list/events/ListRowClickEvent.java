/* Stand-in for the platform's list row click event. */
package kd.bos.list.events;

public class ListRowClickEvent {
}
