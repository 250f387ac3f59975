var i18n = {
    en: {},
    fr: {
        "LIFX Wi-Fi bulbs": "Ampoules Wi-Fi LIFX",
        "Create a personal access token on cloud.lifx.com (Settings).": "Créez un jeton d'accès personnel sur cloud.lifx.com (Settings).",
        "Access token": "Jeton d'accès", "Connecting...": "Connexion...",
        "Please enter the token": "Veuillez saisir le jeton", "The token was refused": "Le jeton a été refusé",
        "Lights found:": "Ampoules trouvées :", "Refresh": "Rafraîchissement"
    }
};
