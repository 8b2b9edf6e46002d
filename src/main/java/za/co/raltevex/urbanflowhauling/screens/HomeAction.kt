package za.co.raltevex.urbanflowhauling.screens

/** Something a home-grid tile or menu entry can trigger. */
enum class HomeAction { LOADS, DELIVERIES, MESSAGES, MENU, VEHICLE_CHECK, AREAS, EXPENSES, MAINTENANCE, EARNINGS }
