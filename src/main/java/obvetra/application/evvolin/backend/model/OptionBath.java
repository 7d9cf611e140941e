package obvetra.application.evvolin.backend.model;

/**
 * Option of bath records; a bath carries no details.
 */
public class OptionBath {
}
