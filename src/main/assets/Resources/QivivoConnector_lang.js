var i18n = {
    en: {
        "program": "Programme", "temporary": "Temporary instruction",
        "comfort": "Comfort", "comfort_minus_one": "Comfort -1", "comfort_minus_two": "Comfort -2", "eco": "Eco",
        "frost_protection": "Frost protection", "off": "Off"
    },
    fr: {
        "Qivivo thermostat": "Thermostat Qivivo", "Connecting...": "Connexion...",
        "Authorization failed": "L'autorisation a échoué", "Could not reach Qivivo": "Qivivo est injoignable", "Connected": "Connecté",
        "Thermostat": "Thermostat", "Humidity": "Humidité", "Presence": "Présence", "Wireless module": "Module sans fil",
        "program": "Programme", "temporary": "Consigne temporaire",
        "comfort": "Confort", "comfort_minus_one": "Confort -1", "comfort_minus_two": "Confort -2", "eco": "Éco",
        "frost_protection": "Hors-gel", "off": "Arrêt"
    }
};
