var i18n = {
    en: { "heat": "Heat", "cool": "Cool", "heat-cool": "Heat / cool", "eco": "Eco", "off": "Off" },
    fr: {
        "Nest thermostats and smoke alarms": "Thermostats et détecteurs de fumée Nest", "Connecting...": "Connexion...",
        "Authorization failed": "L'autorisation a échoué", "Could not reach Nest": "Nest est injoignable", "Connected": "Connecté",
        "smoke": "fumée", "CO": "CO",
        "heat": "Chauffage", "cool": "Climatisation", "heat-cool": "Chauffage / clim.", "eco": "Éco", "off": "Arrêt"
    }
};
