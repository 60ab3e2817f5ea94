// specialist-registers.js: its modules are registered with registerSpecialistModule (see runtime.js) in a later issue.
