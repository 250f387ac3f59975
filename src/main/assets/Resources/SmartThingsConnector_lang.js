var i18n = {
    en: {},
    fr: {
        "Samsung SmartThings": "Samsung SmartThings",
        "Create a personal access token on account.smartthings.com/tokens, with access to devices, locations and scenes.":
            "Créez un jeton d'accès personnel sur account.smartthings.com/tokens, avec accès aux appareils, aux lieux et aux scènes.",
        "Access token": "Jeton d'accès", "Connecting...": "Connexion...",
        "Please enter the token": "Veuillez saisir le jeton", "The token was refused": "Le jeton a été refusé",
        "No location on this account": "Aucun lieu sur ce compte", "Connected to": "Connecté à", "Refresh": "Rafraîchissement",
        "contact": "ouverture", "motion": "mouvement", "water": "fuite", "smoke": "fumée",
        "temperature": "température", "humidity": "humidité"
    }
};
