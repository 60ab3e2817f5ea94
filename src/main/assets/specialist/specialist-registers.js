// specialist-registers.js: registers no specialist module.
