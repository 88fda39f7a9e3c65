package app.playtime;

/**
 * Base of the models the library builds from backend JSON
 */
public abstract class JsonModel {
}
