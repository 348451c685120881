// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid.app;

/** An application class for apps built on the ORM; it adds nothing to Android's. */
public class Application extends android.app.Application {
}
