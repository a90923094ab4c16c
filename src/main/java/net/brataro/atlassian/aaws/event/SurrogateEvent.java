package net.brataro.atlassian.aaws.event;

/**
 * Placeholder event where no event is to be fired.
 */
public class SurrogateEvent {

}
