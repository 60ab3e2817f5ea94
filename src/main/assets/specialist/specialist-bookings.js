// specialist-bookings.js: registers no specialist module.
