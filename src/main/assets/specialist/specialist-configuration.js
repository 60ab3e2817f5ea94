// specialist-configuration.js: registers no specialist module.
