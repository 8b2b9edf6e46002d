package za.co.raltevex.urbanflowhauling.config

object ApiConfig {
    // Backend base URL.
    const val BASE_URL = "https://app.cargo-backend.example/api/v1"

    // Dispatch/control contact number.
    const val CONTROL_PHONE: String = "+27215550100"
}
