package mellevex.jsputil;

/**
 * Where a feature of a study can be used: here, nowhere, or on another device by redirection.
 */
public enum AVAILABILITY {
  LOCAL, NONE, REDIRECT
}
