package ro.dalvetec.licenseservlet;

/**
 * The constants shared by the license servlet's classes.
 */
public interface BaseServletConstants {
}
