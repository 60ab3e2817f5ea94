// specialist-jobs.js: registers no specialist module.
