/*
 * Adapts Retrofit's RestAdapter logging to a Gradle logger, sending every message at info level.
 */
package dormerio.gradle.retrofit

import org.gradle.api.logging.Logger
import retrofit.RestAdapter.Log

class RetrofitLogger implements Log {

    final Logger logger

    RetrofitLogger(Logger logger) {
        this.logger = logger
    }

    @Override void log(String message) {
        logger.info(message)
    }
}
