package za.co.raltevex.urbanflowhauling.config

object ApiConfig {
    // Backend base URL; the JVM system property urbanflow.baseUrl points it elsewhere (read on each
    // call, so a run can set it at any time).
    val BASE_URL: String
        get() = System.getProperty("urbanflow.baseUrl") ?: "https://app.cargo-backend.example/api/v1"

    // Dispatch/control contact number.
    const val CONTROL_PHONE: String = "+27215550100"
}
