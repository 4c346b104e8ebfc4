/*
 * Execute passes a constant's name as the HTTP method string.
 */
package http;

/**
 * HTTP methods RestClient can execute.
 */
public enum RequestMethod {
    GET,
    POST
}
