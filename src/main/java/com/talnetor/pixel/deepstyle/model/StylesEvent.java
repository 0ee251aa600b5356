package com.talnetor.pixel.deepstyle.model;

/**
 * The event dispatched styles has arrived.
 */
public class StylesEvent {
}
