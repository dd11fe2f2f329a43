package com.brisaria.BauliMT.app;

/**
 * The settings store under the name some callers use; the work is ConfigStore's.
 */
public class AppConfig extends ConfigStore {
}
