/*
 * Empty class in this package, with no fields or methods.
 */
package kd.isc.iscx.formplugin.res.event;

public class PollEventFormPlugin{
}
