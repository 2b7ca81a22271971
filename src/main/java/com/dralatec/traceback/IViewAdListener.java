package com.dralatec.traceback;

/**
 * Receives the events of ad views: the view and its activity.
 */
public interface IViewAdListener extends IAdListener<Object, Object> {
}
