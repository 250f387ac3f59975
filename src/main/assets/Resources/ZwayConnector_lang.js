var i18n = {
    en: {},
    fr: {
        "Z-Wave controller with Z-Way": "Contrôleur Z-Wave avec Z-Way",
        "Address": "Adresse", "Login": "Identifiant", "Password": "Mot de passe",
        "Connecting...": "Connexion...", "Please enter the address": "Veuillez saisir l'adresse",
        "Could not reach Z-Way": "Z-Way est injoignable", "Login refused": "Identifiants refusés",
        "Devices found:": "Équipements trouvés :",
        "Show devices without room": "Afficher les équipements sans pièce", "Refresh": "Rafraîchissement"
    }
};
