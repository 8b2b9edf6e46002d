package za.co.raltevex.urbanflowhauling.data

/** Error from a non-2xx API response, carrying the backend's error message. */
class ApiException(val statusCode: Int, message: String) : Exception(message)
